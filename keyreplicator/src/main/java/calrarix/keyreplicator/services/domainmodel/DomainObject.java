package calrarix.keyreplicator.services.domainmodel;

import java.io.Serializable;

/**
 * Base of the configuration objects. An object made with new is new until it has been saved;
 * the flag is left out of the stored XML, so an object loaded from a file is not new.
 */
public class DomainObject implements Serializable
{
   private boolean isNew;

   public DomainObject()
   {
      isNew = true;
   }

   public boolean isNew()
   {
      return isNew;
   }

   public void setNew(boolean isNew)
   {
      this.isNew = isNew;
   }
}
