/*
 * Stand-in for the coupon vendor's library (de.melterel.framework): the targeting data of the
 * session's user.
 */
package de.melterel.framework.beans;

public class User {

    public enum Gender {
        MALE, FEMALE
    }

    private Integer age;
    private Gender gender;

    public Integer getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }
}
