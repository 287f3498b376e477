/*
 * Lazily created process-wide holder of the signed-in user. BaseApplication fills its fields from
 * the saved database row at start, and callers read them through getInstance(). Only creation is
 * synchronized; the setters and getters are not.
 */
package com.example.win.koo.bean;

/**
 * The current user, as kept in the Users table.
 */
public class Users {

    private static Users instance;

    private String user_id;
    private String md5_user_id;
    private String name;
    private String nickname;
    private String key;
    private String role;

    /**
     * The private constructor leaves getInstance() as the only way to get an instance.
     */
    private Users() {
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getMd5_user_id() {
        return md5_user_id;
    }

    public void setMd5_user_id(String md5_user_id) {
        this.md5_user_id = md5_user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * The signed-in user, shared by the whole process.
     */
    public static synchronized Users getInstance() {
        // With the method synchronized, two threads calling at once still get the same single
        // object.
        if (instance == null) {
            instance = new Users();
        }
        return instance;
    }

    public boolean isAdmin() {
        // Comparing on the literal makes a null role give false rather than throw.
        return "admin".equals(role);
    }
}
