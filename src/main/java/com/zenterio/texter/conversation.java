/*
 * Plain holder for a code, a user list and a pass string.
 */
package com.zenterio.texter;

public class conversation {
    public String con_code;
    public User[] userlist;
    public String pass;
}
