# Stand-in for the Quartus host, written for this project's tests: model of the DRAM test
# controller (master_driver_msgdma.csr) the Dram module drives.
#   spec: "freq": service name of the EMIF reference clock counter (word 0x0 in kHz),
#         "width": DRAM data width in bits (default 64), "calibrated": 1|0 (default 1),
#         "read_share": part of the run time spent reading (default 0.5)
# 0x00 status: bit 4 calibrated, bits 1:0 = 11 while running
# 0x04 control: bit 31 run (written 0 = stop), bit 0 insert an error, bit 1 clear errors
# 0x0C data size in bytes (as written); 0x1C total time (us since start), 0x18 read time
# (read_share of the total time last read at 0x1C);
# 0x20 detected errors (one per inserted error while running); 0x24 MBps * 100 while
# running (ref clock * 8 transfers * width / 8); 0x28 percent * 100 of the current pass over
# the data size.


class Model:
    def __init__(self, spec, board):
        self.board = board
        self.path = spec['service_path']
        dev_path = self.path[:-len(spec['name']) - 1]
        self.freq = dev_path + '/' + spec['freq'] if 'freq' in spec else None
        self.width = int(spec.get('width', 64))
        self.calibrated = int(spec.get('calibrated', 1))
        self.read_share = float(spec.get('read_share', 0.5))
        self.started = None         # board time of the start command while running
        self.elapsed = 0.0          # run time frozen at the stop command
        self.errors = 0
        self.total = 0              # total time as last read; the read time is its share

    def _elapsed(self):
        return self.board.time() - self.started if self.started is not None else self.elapsed

    def _mbps(self):
        if self.started is None or self.freq is None:
            return 0.0
        mhz = self.board.store_read(self.freq, 0, 32) / 1000.0
        return mhz * 8 * self.width / 8

    def read(self, addr, width):
        if addr == 0x00:
            return (0x10 if self.calibrated else 0) | (3 if self.started is not None else 0)
        if addr == 0x04:
            return 0x80000000 if self.started is not None else 0
        if addr == 0x18:
            return int(self.total * self.read_share) & 0xffffffff
        if addr == 0x1C:
            self.total = int(self._elapsed() * 1e6)
            return self.total & 0xffffffff
        if addr == 0x20:
            return self.errors
        if addr == 0x24:
            return int(self._mbps() * 100)
        if addr == 0x28:
            size = self.board.store_read(self.path, 0xC, 32) or 1
            done = self._mbps() * 1e6 * self._elapsed()
            return int((done % size) * 10000 / size)
        return None

    def write(self, addr, value, width):
        if addr != 0x04:
            return False
        running = self.started is not None
        if value & 0x80000000:
            if not running:
                self.started = self.board.time()
            if value & 1 and running:
                self.errors += 1
            if value & 2:
                self.errors = 0
        elif running:
            self.elapsed, self.started = self._elapsed(), None
        return True
