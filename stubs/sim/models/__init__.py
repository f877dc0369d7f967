# Stand-in for the Quartus host, written for this project's tests: behaviour models.
#
# A service in board.json or in a design image may name a model:
#   {"name": ..., "type": ..., "model": "loopback", "rate": 1000000}      whole service
#   {"name": ..., "type": "master", "models": [{"model": "avalon_i2c", "base": 512, "span": 64}]}
# The core imports sim.models.<model> and builds  Model(spec, board)  once per service
# (again whenever the device gets a new design). spec is the model's dict (for the
# service-level form, the service dict itself) plus "service_path".
#
#   read(addr, width)  -> int | None   addr relative to "base", width in bits (8/16/32);
#                                      None = use the plain register store
#   write(addr, value, width) -> bool  True = handled; False = store the value
#   command(name, args) -> str | None  optional: loopback_*, data_pattern_*, issp_*, sld_*,
#                                      io_bus_access; args follow the claimed path.
#                                      None = not handled (core default applies)
#
# board (sim.board.Board) offers: board.time() (monotonic seconds), board.shared (dict shared
# by all models of the server process), board.log(msg) (to .state/server.log),
# board.store_read(service_path, addr, width) / board.store_write(...) (plain store).
