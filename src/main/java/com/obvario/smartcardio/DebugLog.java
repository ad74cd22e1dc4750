package com.obvario.smartcardio;

final class DebugLog
{
    static
    {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Both methods are empty, so trace calls anywhere produce no output.
     */
    static void trace()
    {
    }

    static void traceEnd()
    {
    }

    /**
     * The readers' debug, dump and log points take no arguments and, like trace, print nothing.
     */
    static void debug()
    {
    }

    static void dump()
    {
    }

    static void log()
    {
    }
}
