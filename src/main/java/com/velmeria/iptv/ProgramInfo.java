/*
 * Plain holder for one channel and its current and next program; every field starts empty or zero,
 * so a field that is never filled reads as empty or zero rather than null.
 */
package com.velmeria.iptv;

/**
 * A channel with its current and next program, as IptvDatabase.getChannelInfo fills it. An id of 0
 * means no channel was found.
 */
public class ProgramInfo {
    public String logo = "", name = "", title = "", desc = "", category = "", channelId = "", nextTitle = "";
    public int id = 0, programId = 0, shift = 0, favorite = 0;
    public long start = 0, end = 0, nextStart = 0;
}
