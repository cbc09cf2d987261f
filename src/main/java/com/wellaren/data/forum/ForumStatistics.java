/*
 * Filled by ForumManager.getStatistics, one field per key of the same name in the answer's data
 * object.
 */
package com.wellaren.data.forum;

/**
 * The counts a forum gives; a count it does not give is null.
 */
public class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
