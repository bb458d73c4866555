// Stand-in for the outside "net.fs" UDP acceleration client, which can't be had (here the client is a
// plain TCP relay, see net.fs.client.ClientUI). Only the logger call the project makes is kept.
package net.fs.utils;

public class MLog {

    public static void info(String msg) {
        System.out.println(msg);
    }
}
