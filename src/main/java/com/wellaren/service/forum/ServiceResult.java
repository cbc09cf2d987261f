/*
 * Generic holder; ForumManager builds it with JSONObject data and turns it into typed results such
 * as ForumStatistics.
 */
package com.wellaren.service.forum;

/**
 * A forum server's answer: whether the call succeeded, its data, and the server's message.
 */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
