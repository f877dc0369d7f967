# Stand-in for the Quartus host, written for this project's tests: model of a plain
# data pattern generator/checker pair (system-console data_pattern_* commands).
#   spec: "link": a name shared by the generator and its checker (required to pair them),
#         "rate": bits per second seen by the checker while both run (default 10e9)
# The checker counts bits while it and its generator run with the same pattern; it is
# locked then, check_status gives 3 (pass), and each inject_error adds one error.
# data_pattern_checker_get_data gives "<bits> <errors>" in decimal.


class Model:
    def __init__(self, spec, board):
        self.board = board
        self.rate = float(spec.get('rate', 10e9))
        self.link = board.shared.setdefault('data_pattern:' + spec.get('link', spec['service_path']),
                                            {'gen_running': False, 'gen_pattern': 'PRBS7',
                                             'injected': 0})
        self.pattern = 'PRBS7'
        self.started = None
        self.bits = 0.0
        self.err_base = 0

    def _bits(self):
        if self.started is None or not self._locked():
            return self.bits
        return self.bits + (self.board.time() - self.started) * self.rate

    def _locked(self):
        return self.link['gen_running'] and self.link['gen_pattern'] == self.pattern

    def command(self, name, args):
        L = self.link
        if name.startswith('data_pattern_generator_'):
            op = name[len('data_pattern_generator_'):]
            if op == 'start':
                L['gen_running'] = True
            elif op == 'stop':
                L['gen_running'] = False
            elif op == 'set_pattern':
                L['gen_pattern'] = args[0] if args else ''
            elif op == 'get_pattern':
                return L['gen_pattern']
            elif op == 'inject_error':
                L['injected'] += 1
            else:
                return None
            return ''
        op = name[len('data_pattern_checker_'):]
        if op == 'start':
            self.started = self.board.time()
        elif op == 'stop':
            self.bits, self.started = self._bits(), None
        elif op == 'set_pattern':
            self.pattern = args[0] if args else ''
        elif op == 'get_pattern':
            return self.pattern
        elif op == 'reset_counters':
            self.bits, self.err_base = 0.0, L['injected']
            if self.started is not None:
                self.started = self.board.time()
        elif op == 'get_data':
            return '%d %d' % (int(self._bits()), L['injected'] - self.err_base)
        elif op == 'is_locked':
            return '1' if self.started is not None and self._locked() else '0'
        elif op == 'check_status':
            return '3' if self.started is not None and self._locked() else '0'
        else:
            return None
        return ''
