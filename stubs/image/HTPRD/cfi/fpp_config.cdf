# Stand-in chain description file for this project's tests (see image/README.md).
# <JTAG device index> <image, relative to this file>
2 ../bts_config.sof
