/*
 * Stand-in for the Getui push SDK's GTCmdMessage (com.igexin.sdk.message): the result of a
 * command, which the stand-in never sends.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
