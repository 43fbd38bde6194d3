void USBD_Init(void) {}
