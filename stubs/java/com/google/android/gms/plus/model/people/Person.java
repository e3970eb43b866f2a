// Stand-in for the retired Google+ profile type (com.google.android.gms.plus.model.people.Person);
// People.getCurrentPerson never returns one.
package com.google.android.gms.plus.model.people;

public interface Person {
    Name getName();

    String getDisplayName();

    interface Name {
        String getGivenName();
    }
}
