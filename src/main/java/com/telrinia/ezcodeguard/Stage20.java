package com.telrinia.ezcodeguard;

/*
    Scores 10 when a Xposed or Substrate hook frame is on the current call stack.
*/
public class Stage20 {

    public static int stage20Check() {
        int score = 0;
        // Under Xposed the main thread starts from its bridge and hooked calls pass through its
        // handler; Substrate leaves its own frames. Both show on the stack of this call.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className.startsWith("de.robv.android.xposed.")
                    || className.startsWith("com.saurik.substrate")) {
                score = 10;
                break;
            }
        }
        return score;
    }

}
