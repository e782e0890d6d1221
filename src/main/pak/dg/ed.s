8boss,1
