/*
 * Holds the server base URLs for development and live use.
 */
package com.alrazo.channel;

public class Consts {
    // Dev
    public static String SERVER_HOST_LOCAL = "http://172.21.1.149:8081?targetApp=true";
    // Live
    public static String SERVER_HOST_API = "https://app-server.example?targetApp=true";
}
