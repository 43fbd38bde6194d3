void f_mount(void) {}
