# Stand-in for the Quartus host, written for this project's tests: model of an input PIO
# (altera_avalon_pio data register at 0x0), e.g. the DIP switches and push buttons.
#   spec: "input": key into the FPGA device's "pio_inputs" in the board file, whose value is
#         the word the pins give (e.g. {"user_dipsw": "0x5", "user_pb": "0xF"}; push-button
#         bit 1 = released). Writes to the data register are ignored, as on an input PIO.
# Output PIOs (LEDs) need no model: the plain register store reads back what was written.


class Model:
    def __init__(self, spec, board):
        self.board = board
        self.key = spec.get('input', '')
        self.dev_path = spec['service_path'][:-len(spec['name']) - 1]

    def read(self, addr, width):
        if addr != 0:
            return None
        _, dev = self.board.device(self.dev_path)
        word = (dev or {}).get('pio_inputs', {}).get(self.key, 0)
        return int(str(word), 0)

    def write(self, addr, value, width):
        return addr == 0
