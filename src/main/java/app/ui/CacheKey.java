/*
 * Value key made of a size, a name and a ProfileSnapshot, for use in hashed collections: equals
 * and hashCode both look at exactly these three fields, and either reference field may be null.
 */
package app.ui;

public final class CacheKey {
   /**
    * Fields are final and set only in the constructor, so a key's hash cannot change while it sits
    * in a map.
    */
   public final int size;
   public final String name;
   public final ProfileSnapshot transform;

   public CacheKey(int size, String name, ProfileSnapshot transform) {
      this.size = size;
      this.name = name;
      this.transform = transform;
   }

   /**
    * Two keys match when their sizes are equal and their name and transform are each either both
    * null or equal by their own equals.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CacheKey)) {
         return false;
      } else {
         CacheKey key = (CacheKey)other;
         if (this.size != key.size) {
            return false;
         } else {
            String name = this.name;
            String otherName = key.name;
            if (name != null) {
               if (!name.equals(otherName)) {
                  return false;
               }
            } else if (otherName != null) {
               return false;
            }

            ProfileSnapshot transform = this.transform;
            ProfileSnapshot otherTransform = key.transform;
            if (transform != null) {
               if (!transform.equals(otherTransform)) {
                  return false;
               }
            } else if (otherTransform != null) {
               return false;
            }

            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      int size = this.size;
      String name = this.name;
      int nameHash;
      if (name != null) {
         nameHash = name.hashCode();
      } else {
         nameHash = 0;
      }

      ProfileSnapshot transform = this.transform;
      // Example: size 2 with a null name and a null transform gives (2*31+0)*31+0 = 1922.
      return (size * 31 + nameHash) * 31 + (transform != null ? transform.hashCode() : 0);
   }
}
