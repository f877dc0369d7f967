# A stand-in model for this project's tests: the clock chips behind the Avalon I2C core model
# (avalon_i2c.py, device "model": "si53xx.Si5338" or "si53xx.Si5341"), as com.intel.bts.Si5338
# and Si5341 drive them. Not vendor code: only what those classes use beyond a register file.
#
# Both have a page register: register r on page p is byte (p << 8) | r of the device, and the
# page register itself (Si5338: 255, Si5341: 1) is the same byte on every page.
# Si5341: writing bit 0 of register 228 loads the board-file contents again (the NVM image),
# after which register 254 reads 0x0F (device ready).

from sim.models.avalon_i2c import Device


class Si5338(Device):
    PAGE = 255

    def write(self, b):
        if self.got < self.width:               # register byte
            ok = Device.write(self, b)
            if self.got == self.width and self.at != self.PAGE:
                self.at |= self.mem[self.PAGE] << 8
            return ok and self.at < self.size
        return Device.write(self, b)


class Si5341(Si5338):
    PAGE = 1

    def __init__(self, d):
        Device.__init__(self, d)
        self.nvm = bytes(self.mem)

    def write(self, b):
        reg = self.at if self.got == self.width else None
        ok = Si5338.write(self, b)
        if ok and reg == 228 and b & 1:
            self.mem[:] = self.nvm
            self.mem[254] = 0x0F
        return ok
