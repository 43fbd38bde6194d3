void GPIO_Init(void) {}
