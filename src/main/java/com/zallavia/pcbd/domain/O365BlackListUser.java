/*
 * Declares an empty public class with no fields or methods.
 */
package com.zallavia.pcbd.domain;

public class O365BlackListUser {


}
