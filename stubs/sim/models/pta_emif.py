# Stand-in for the Quartus host, written for this project's tests: model of the EMIF test
# registers the production test drives on the FPGA master of bts_ddr3/bts_ddr4 (a window at
# 0x100000).
#   0x04 control (write): bit 1 clears the error counter, bit 0 injects one error
#   0x00 status (read):   bit 0 calibrated (spec "calibrated", default true), bit 1 no errors
#   0x20 error counter (read)
#   spec: "calibrated": false makes the memory fail calibration


class Model:
    def __init__(self, spec, board):
        self.calibrated = bool(spec.get('calibrated', True))
        self.errors = 0

    def read(self, addr, width):
        if addr == 0x00:
            return (1 if self.calibrated else 0) | (2 if self.errors == 0 else 0)
        if addr == 0x20:
            return self.errors
        return None

    def write(self, addr, value, width):
        if addr != 0x04:
            return False
        if value & 2:
            self.errors = 0
        if value & 1:
            self.errors += 1
        return True
