void USB_OTG_Init(void) {}
