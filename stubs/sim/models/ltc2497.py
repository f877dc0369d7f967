# A stand-in model for this project's tests: an LTC2497 ADC as a device of the Avalon I2C core
# model (avalon_i2c.py). Not vendor code: a conversion is ready at once.
#
# Spec (a device of avalon_i2c):
#   {"addr": "0x14", "model": "ltc2497.LTC2497", "codes": {"0": "0x81EB80", ...}}
# A written byte with EN (0x20) set selects the input from its low five bits (SGL, ODD, A2-A0);
# "codes" gives that input's 24-bit conversion result (default 0x800000, 0 V), which a read
# returns most significant byte first.

from sim.models.avalon_i2c import Device


class LTC2497(Device):
    def __init__(self, d):
        super().__init__(d)
        self.codes = {int(str(k), 0): int(str(v), 0) for k, v in d.get('codes', {}).items()}
        self.sel = 0

    def write(self, b):
        if b & 0x20:
            self.sel = b & 0x1F
        return True

    def read(self):
        code = self.codes.get(self.sel, 0x800000)
        b = (code >> (8 * (2 - self.got))) & 0xFF if self.got < 3 else 0xFF
        self.got += 1
        return b
