#include "stm32f4xx.h"
