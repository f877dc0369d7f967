# Stand-in for the Quartus host, written for this project's tests: model of a loopback
# service (system-console loopback_* commands).
#   spec: "rate": bytes per second while running (default 1000000), "errors": fixed error
#         count reported (default 0)
# loopback_start resets the counters and starts the clock; loopback_stop freezes them;
# loopback_get <c> bytes|errors|seconds gives decimal integers.


class Model:
    def __init__(self, spec, board):
        self.board = board
        self.rate = float(spec.get('rate', 1000000))
        self.errors = int(spec.get('errors', 0))
        self.started = None      # board time of loopback_start while running
        self.elapsed = 0.0       # frozen elapsed time after loopback_stop

    def _elapsed(self):
        if self.started is not None:
            return self.board.time() - self.started
        return self.elapsed

    def command(self, name, args):
        if name == 'loopback_start':
            self.started, self.elapsed = self.board.time(), 0.0
            return ''
        if name == 'loopback_stop':
            self.elapsed = self._elapsed()
            self.started = None
            return ''
        if name == 'loopback_get':
            what = args[0] if args else ''
            t = self._elapsed()
            if what == 'seconds':
                return str(int(t))
            if what == 'bytes':
                return str(int(t * self.rate))
            if what == 'errors':
                return str(self.errors if t > 0 else 0)
            return None
        return None
