# Stand-in: the default cell and node of profile AppSrv01.
WAS_CELL=standinCell01
WAS_NODE=standinNode01
