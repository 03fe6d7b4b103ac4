// Stand-in for com.c.a.d, the code's decoder of a hidden resource (res/raw/raw_posts): it decodes
// nothing and returns its input.
package com.c.a;

public class d {

    public static String b(String input) {
        return input;
    }
}
