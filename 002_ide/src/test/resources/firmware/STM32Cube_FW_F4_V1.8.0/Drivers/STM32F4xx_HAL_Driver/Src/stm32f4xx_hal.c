void HAL_Init(void) {}
