H地牢
3/d.m,/d.i
03,3
d3,4
I
