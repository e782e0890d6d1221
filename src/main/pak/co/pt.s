g
