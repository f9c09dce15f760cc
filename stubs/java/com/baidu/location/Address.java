// Stand-in for Baidu location's street address.
package com.baidu.location;

public class Address {
    public String street;
    public String streetNumber;
}
