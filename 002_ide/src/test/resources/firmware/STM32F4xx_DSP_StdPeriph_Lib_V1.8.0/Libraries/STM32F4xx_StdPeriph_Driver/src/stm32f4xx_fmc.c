void FMC_Init(void) {}
