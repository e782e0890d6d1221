7task,0
7boss,0
