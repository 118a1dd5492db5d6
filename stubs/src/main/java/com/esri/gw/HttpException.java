// Stand-in for the sharing web application (a host program that cannot be had): an error answered with an HTTP status.
package com.esri.gw;

public class HttpException extends RuntimeException
{
    private final int status;

    public HttpException(int status, String code, String message)
    {
        super(code + ": " + message);
        this.status = status;
    }

    public HttpException(int status, String message)
    {
        super(message);
        this.status = status;
    }

    public HttpException(String code, String message)
    {
        this(400, code, message);
    }

    public int getStatus()
    {
        return status;
    }
}
