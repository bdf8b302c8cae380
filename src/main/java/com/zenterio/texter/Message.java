package com.zenterio.texter;

public class Message{
    public String data;
    public String sender;
    public String code;
    public String nickname;
}

/*
code info
0=no code(plain_text)
1=image
2=uploading(placeholder until the picture is sent)
*/
