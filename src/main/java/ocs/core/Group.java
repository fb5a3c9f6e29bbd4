package ocs.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A group.
 *
 */
public class Group implements Comparable<Group>
{
   /** Group id for the all group. */
   public static final String ID_ALL = "1";
   /** Group id for the recent group. */
   public static final String ID_RECENT = "__recent__";
   /** Group id for the other group. */
   public static final String ID_OTHER = "__other__";

   /**
    * Identity rests on id alone in equals and hashCode; the name is only for display and sorting.
    */
   private String id;
   private String name;
   protected final OCS ocs;

   protected Group(OCS ocs, String id)
   {
      this.ocs = ocs;
      this.id = id;
   }

   /**
    * The groups unique identifier.
    *
    * @return the groups id
    */
   public String getId()
   {
      return id;
   }

   /**
    * Returns the name of the group.
    *
    * @return the name of the group
    */
   public String getName()
   {
      // Falls back to the id when no name has been set.
      return name != null ? name : id;
   }

   /**
    * Returns an identifier that can be used to compare this group by name with another group. This is needed because
    * the built-in meta groups will return an alternative meaning name in the localized groups.
    *
    * @return a string for sorting the group
    */
   protected String getComparableName()
   {
      return getName();
   }

   Group setName(String name)
   {
      this.name = name;
      return this;
   }

   /**
    * Compare two groups.
    *
    * @param o
    *           A group to compare
    * @return Lexicographic order ignoring case considerations
    */
   public int compareTo(Group o)
   {
      // Compares comparable names, so groups with different ids can compare as 0.
      // compareToIgnoreCase compares lower-cased characters, so '_' (95) sorts below letters (97
      // and up). "___all" comes before lettered names, "ZZZother" and "ZZZrecent" near the end,
      // Other before Recent.
      return getComparableName().compareToIgnoreCase(o.getComparableName());
   }

   /**
    * Returns a sorted view of the contacts in this group.
    *
    * @param sort
    *           the sort order for the contacts in the result
    * @return a list of contacts sorted according to {@code sort}
    */
   public List<? extends Contact> getContacts(Contact.Sort sort)
   {
      // Keeps the order of ocs.getContacts(sort). Membership is tested with contains, which
      // matches groups by id.
      List<Contact> result = new ArrayList<Contact>();
      for (Contact c : ocs.getContacts(sort))
      {
         if (c.getGroups().contains(this))
         {
            result.add(c);
         }
      }
      return result;
   }

   public String toString()
   {
      return getName();
   }

   public int hashCode()
   {
      return id.hashCode();
   }

   public boolean equals(Object obj)
   {
      return (obj instanceof Group ? (id.equals(((Group) obj).id)) : false);
   }

   /**
    * Compares two collection of groups, but ignores order.
    *
    * @param g1
    *           a collection of groups
    * @param g2
    *           a collection of groups
    * @return the two collections contain the same groups
    */
   static boolean equals(Collection<Group> g1, Collection<Group> g2)
   {
      // Null equals only null. Otherwise sizes must match and every group of g1 must be found in
      // g2.
      boolean equal = true;
      if (g1 == null)
      {
         equal = (g2 == null);
      }
      else if (g2 == null)
      {
         equal = false;
      }
      else if (g1.size() != g2.size())
      {
         equal = false;
      }
      else
      {
         for (Group g : g1)
         {
            if (!g2.contains(g))
            {
               equal = false;
               break;
            }
         }
      }
      return equal;
   }

   static class Other extends Group
   {
      Other(OCS ocs)
      {
         super(ocs, ID_OTHER);
      }

      @Override
      public String getName()
      {
         return ocs.getLocalizer().getOther();
      }

      @Override
      protected String getComparableName()
      {
         return "ZZZother";
      }

      @Override
      public List<Contact> getContacts(Contact.Sort sort)
      {
         List<Contact> result = new ArrayList<Contact>();
         for (Contact c : ocs.getContacts(sort))
         {
            // Lists only contacts that belong to exactly one group.
            if (c.getGroups().size() == 1)
            {
               result.add(c);
            }
         }
         return result;
      }
   }

   static class Recent extends Group
   {
      Recent(OCS ocs)
      {
         super(ocs, ID_RECENT);
      }

      @Override
      public String getName()
      {
         return ocs.getLocalizer().getRecent();
      }

      @Override
      protected String getComparableName()
      {
         return "ZZZrecent";
      }

      @Override
      public List<Contact> getContacts(Contact.Sort sort)
      {
         // The sort argument is ignored; recent contacts are always ordered by recency.
         return ocs.getContacts(Contact.Sort.RECENCY);
      }
   }

   static class All extends Group
   {
      All(OCS ocs)
      {
         super(ocs, ID_ALL);
      }

      @Override
      public String getName()
      {
         return ocs.getLocalizer().getAll();
      }

      @Override
      protected String getComparableName()
      {
         return "___all";
      }

      @Override
      public List<Contact> getContacts(Contact.Sort sort)
      {
         List<Contact> result = new ArrayList<Contact>();
         for (Contact c : ocs.getContacts(sort))
         {
            // Lists contacts that belong to at least one group.
            if (!c.getGroups().isEmpty())
            {
               result.add(c);
            }
         }
         return result;
      }
   }
}
