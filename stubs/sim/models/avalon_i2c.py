# A stand-in model for this project's tests: an Avalon I2C host core as com.intel.i2c.AvalonI2C
# drives it, with plain byte-register devices behind it. Not vendor code and not the real core:
# commands are carried out at once, so TX_READY is always set while the core is enabled.
#
# Spec (board.json, in a service's "models"):
#   {"model": "avalon_i2c", "base": 512, "span": 64, "devices": [
#       {"addr": "0x51", "name": "EEPROM", "size": 4096, "pointer": 2, "fill": 255,
#        "data": {"0x008": "text\u0000", "0x174": [120, 14, 48]}}]}
# A device: 7-bit address, "size" bytes (default 256) filled with "fill" (default 0), a register
# pointer of "pointer" bytes (default 1, sent MSB first) that selects byte pointer * "stride"
# (default 1) and is kept across a STOP, and initial "data" (offset -> text or byte list).
# Reads and writes go on from the pointer. A byte at or past the end is refused (NACK).
# A device with "model": "<module>.<class>" is that class from sim.models.<module> (a subclass
# of Device, for behaviour beyond a plain register file).
# The board stays powered while system-console servers come and go: each device's bytes are kept
# in the state dir (i2c.json, by service path, window base and address) whenever a write changes
# them, and a new model starts from them; without that file the devices hold the spec's contents.

import importlib

from sim.board import locked, read_json, write_json

TFR_CMD, RX_DATA, CTRL, ISER, ISR, STATUS, TFR_CMD_FIFO_LVL, RX_DATA_FIFO_LVL = range(8)
STA, STO = 1 << 9, 1 << 8
EN = 1
TX_READY, RX_READY, W1C = 1, 2, 0x1C     # W1C: NACK_DET, ARBLOST_DET, RX_OVER
NACK_DET = 4


class Device:
    def __init__(self, d):
        self.size = int(str(d.get('size', 256)), 0)
        self.mem = bytearray([int(str(d.get('fill', 0)), 0)]) * self.size
        for off, val in d.get('data', {}).items():
            b = val.encode('latin-1') if isinstance(val, str) else bytes(val)
            off = int(str(off), 0)
            self.mem[off:off + len(b)] = b
        self.width = int(str(d.get('pointer', 1)), 0)
        self.stride = int(str(d.get('stride', 1)), 0)
        self.at = 0         # byte the next read or write uses
        self.got = 0        # pointer bytes received in this write transfer

    def write(self, b):
        if self.got < self.width:
            self.ptr = b if self.got == 0 else (self.ptr << 8) | b
            self.got += 1
            if self.got == self.width:
                self.at = self.ptr * self.stride
                return self.at < self.size
            return True
        if self.at >= self.size:
            return False
        self.mem[self.at] = b
        self.at += 1
        return True

    def read(self):
        b = self.mem[self.at % self.size]
        self.at = (self.at + 1) % self.size
        return b


def device(d):
    if 'model' not in d:
        return Device(d)
    mod, cls = d['model'].split('.')
    return getattr(importlib.import_module('sim.models.' + mod), cls)(d)


class Model:
    def __init__(self, spec, board):
        self.devices = {int(str(d['addr']), 0): device(d) for d in spec.get('devices', [])}
        kept = read_json('i2c.json', {})
        for a, dev in self.devices.items():
            dev.key = '%s@%s/0x%02X' % (spec['service_path'], spec.get('base', 0), a)
            if dev.key in kept:
                dev.mem[:] = bytes.fromhex(kept[dev.key])
            dev.kept = bytes(dev.mem)
        self.regs = {CTRL: 0, ISER: 0}
        self.isr = 0
        self.rx = []
        self.dev = None     # device in the open transfer, None when the bus is idle
        self.reading = False

    def read(self, addr, width):
        r = addr >> 2
        if r in self.regs:
            return self.regs[r]
        if r == RX_DATA:
            return self.rx.pop(0) if self.rx else 0
        if r == ISR:
            en = self.regs[CTRL] & EN
            return self.isr | (TX_READY if en else 0) | (RX_READY if self.rx else 0)
        if r == STATUS:
            return 1 if self.dev else 0
        if r == TFR_CMD_FIFO_LVL:
            return 0
        if r == RX_DATA_FIFO_LVL:
            return len(self.rx)
        return None

    def write(self, addr, value, width):
        r = addr >> 2
        if r in self.regs:
            if r == CTRL and not value & EN:
                self.dev = None         # disabling the core ends any transfer
            self.regs[r] = value
        elif r == ISR:
            self.isr &= ~value
        elif r == TFR_CMD:
            if self.regs[CTRL] & EN:
                self.command(value)
        elif r not in (RX_DATA, STATUS, TFR_CMD_FIFO_LVL, RX_DATA_FIFO_LVL):
            return False
        return True

    def command(self, cmd):
        byte = cmd & 0xFF
        if self.dev is None or cmd & STA:       # (repeated) START and address byte
            self.dev = self.devices.get(byte >> 1)
            self.reading = bool(byte & 1)
            ack = self.dev is not None
            if ack:
                self.dev.got = 0
        elif self.reading:
            self.rx.append(self.dev.read())
            ack = True
        else:
            ack = self.dev.write(byte)
            self.keep(self.dev)
        if not ack:
            self.isr |= NACK_DET
        if cmd & STO or not ack:
            self.dev = None

    def keep(self, dev):
        if dev.mem != dev.kept:
            dev.kept = bytes(dev.mem)
            with locked():
                kept = read_json('i2c.json', {})
                kept[dev.key] = dev.kept.hex()
                write_json('i2c.json', kept)
