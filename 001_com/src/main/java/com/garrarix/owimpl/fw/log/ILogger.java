package com.garrarix.owimpl.fw.log;

/**
 * A named logger of the framework.
 */
public interface ILogger
{
    void message(String message);

    void errorMessage(String message);
}
