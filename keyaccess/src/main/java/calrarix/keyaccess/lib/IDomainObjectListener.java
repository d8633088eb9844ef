/*
 * Declares a public class with no fields, methods or behavior.
 */
package calrarix.keyaccess.lib;

public class IDomainObjectListener
{
}
