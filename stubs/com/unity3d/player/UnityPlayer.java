package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. It prints each message that
 * the game would receive as one line: "gameObject.methodName message".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + " " + message);
    }
}
