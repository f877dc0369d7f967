# Stand-in for the Quartus host, written for this project's tests: register-level model of
# one transceiver test channel, as the Xcvr modules use it (FPGA slaves, not the
# data_pattern_* commands of data_pattern.py).
#   spec: "role": "generator" | "checker" | "loopback_cont"
#         "link": name shared by the generator and checker of one channel (required)
#         checker: "freq": service name of the channel's frequency counter (its word at 0x0
#                  is a count; bits per second = count * "width" * 1000, width default 128),
#                  or "rate": bits per second when the channel has no counter
#         loopback_cont: "pll_locked": 1|0 (default 1)
# Generator: 0x0 bit 0 enable; 0x4 pattern (one-hot); 0x8 bit 0 insert error, cleared again
#   at once; an error inserted while it runs is counted.
# Checker: 0x0 bit 0 enable (written), bit 1 locked (read: enabled and its generator runs the
#   same pattern); 0x4 pattern; 0x8 write bit 0 snapshot (sets valid, bit 8), bit 1 reset
#   counters; 0xC/0x10 bits, 0x14/0x18 errors as of the last snapshot. Bits grow with time
#   while locked; errors are the generator's inserted errors since the last reset.
# Loopback controller: 0x0 serial loopback word as written; 0x4 bit 0 PLL lock (read only).


class Model:
    def __init__(self, spec, board):
        self.board = board
        self.role = spec.get('role')
        dev_path = spec['service_path'][:-len(spec['name']) - 1]
        self.key = dev_path + '|' + spec.get('link', spec['service_path'])
        self.enable = 0
        self.pattern = board.store_read(spec['service_path'], 4, 32)
        if self.role == 'generator':
            self.inserted = 0
            board.shared['xcvr_gen:' + self.key] = self
        elif self.role == 'checker':
            self.freq = dev_path + '/' + spec['freq'] if 'freq' in spec else None
            self.width = int(spec.get('width', 128))
            self.rate = float(spec.get('rate', 0))
            self.valid = (board.store_read(spec['service_path'], 8, 32) >> 8) & 1
            self.bits, self.since, self.err_base = 0.0, board.time(), 0
            self.snap_bits = self.snap_errors = 0
            board.shared['xcvr_chk:' + self.key] = self
        else:
            self.pll = int(spec.get('pll_locked', 1))

    # -- generator / checker pairing
    def _gen(self):
        return self.board.shared.get('xcvr_gen:' + self.key)

    def _chk(self):
        return self.board.shared.get('xcvr_chk:' + self.key)

    def _locked(self):
        g = self._gen()
        return bool(self.enable and g is not None and g.enable and g.pattern == self.pattern)

    def _rate(self):
        if self.freq is not None:
            return self.board.store_read(self.freq, 0, 32) * self.width * 1000.0
        return self.rate

    def _advance(self):
        """Bring the bit count up to now under the lock state that held since the last call."""
        now = self.board.time()
        if self._locked():
            self.bits += (now - self.since) * self._rate()
        self.since = now

    def _errors(self):
        g = self._gen()
        return (g.inserted if g is not None else 0) - self.err_base

    def read(self, addr, width):
        if self.role == 'generator':
            return {0x0: self.enable, 0x4: self.pattern, 0x8: 0}.get(addr)
        if self.role == 'checker':
            if addr == 0x0:
                return self.enable | (2 if self._locked() else 0)
            if addr == 0x4:
                return self.pattern
            if addr == 0x8:
                return self.valid << 8
            return {0xC: self.snap_bits & 0xffffffff, 0x10: self.snap_bits >> 32,
                    0x14: self.snap_errors & 0xffffffff, 0x18: self.snap_errors >> 32}.get(addr)
        if addr == 0x4:
            return self.pll
        return None

    def write(self, addr, value, width):
        if self.role == 'generator':
            c = self._chk()
            if c is not None:
                c._advance()
            if addr == 0x0:
                self.enable = value & 1
            elif addr == 0x4:
                self.pattern = value
            elif addr == 0x8:
                if value & 1 and self.enable:
                    self.inserted += 1
            else:
                return False
            return True
        if self.role == 'checker':
            self._advance()
            if addr == 0x0:
                self.enable = value & 1
            elif addr == 0x4:
                self.pattern = value
            elif addr == 0x8:
                if value & 2:
                    self.bits, self.err_base = 0.0, self._errors() + self.err_base
                    self.snap_bits = self.snap_errors = 0
                if value & 1:
                    self.snap_bits, self.snap_errors, self.valid = int(self.bits), self._errors(), 1
            else:
                return False
            return True
        return addr == 0x4
