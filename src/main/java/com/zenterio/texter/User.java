/*
 * Plain holder that pairs a user's ID with a nickname.
 */
package com.zenterio.texter;

public class User{
    public String ID;
    public String Nickname;
}
