// Stand-in for blaze3d's Window: a real GLFW window on GLFW's null platform (no display needed), 854x480.
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

public final class Window {
    private final long window;

    public Window(String title) {
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_NULL);
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        window = glfwCreateWindow(854, 480, title, 0L, 0L);
        if (window == 0L) throw new IllegalStateException("GLFW could not make a window");
    }

    /** The GLFW window handle. */
    public long getWindow() { return window; }

    public int getGuiScaledWidth() { return 854; }

    public int getGuiScaledHeight() { return 480; }

    public String getTitle() { return glfwGetWindowTitle(window); }

    public void close() { glfwDestroyWindow(window); }
}
