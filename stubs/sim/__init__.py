# Stand-in for the Quartus host (system-console, jtagconfig, quartus_pgm) with a simulated
# board, written for this project's tests. Not vendor code.
