H加载中
M/tn.pak
6/1.s
