/*
 * Empty base class for link endpoints; Link tells the kinds apart with instanceof.
 */
package com.ibm.metatracker.link;

public class Endpoint {

}
