#define STM32F4xx
