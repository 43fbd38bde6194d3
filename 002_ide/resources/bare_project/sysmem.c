/**
 * sysmem.c: the heap of the C library (_sbrk), growing from the end of the bss section
 * towards the stack.
 */
#include <errno.h>
#include <stddef.h>

/* Defined by the linker script */
extern char end;

register char * stack_ptr asm("sp");

/**
 * Increases the program data space; malloc and related functions call it.
 */
void *_sbrk(ptrdiff_t incr)
{
	static char *heap_end;
	char *prev_heap_end;

	if (heap_end == NULL)
		heap_end = &end;

	prev_heap_end = heap_end;
	if (heap_end + incr > stack_ptr)
	{
		errno = ENOMEM;
		return (void *) -1;
	}

	heap_end += incr;

	return (void *) prev_heap_end;
}
