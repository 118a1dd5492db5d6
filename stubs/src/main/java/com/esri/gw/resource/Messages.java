// Stand-in for the sharing web application (a host program that cannot be had): its localized messages. This stand-in
// has no message catalogue: a key stands for its own message.
package com.esri.gw.resource;

public class Messages
{
    public static String getString(String key)
    {
        return key;
    }
}
