void HAL_MspInit(void) {}
