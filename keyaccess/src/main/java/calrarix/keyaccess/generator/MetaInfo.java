package calrarix.keyaccess.generator;

import java.io.Serializable;

/**
 * Root class for all MetaInfo-related classes.
 */
public class MetaInfo implements Serializable
{
   
}// MetaInfo
