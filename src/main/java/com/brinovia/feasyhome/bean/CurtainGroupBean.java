/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.brinovia.feasyhome.bean;

public class CurtainGroupBean {

}
