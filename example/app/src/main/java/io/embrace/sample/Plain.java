package io.embrace.sample;

/** A class no directive matches: left as it is. */
public class Plain {
    /**
     * No directive names this type or method, so swazzling leaves it unchanged.
     */
    public String greet(String name) {
        return "Hello " + name;
    }
}
