package creek.kaishotech.org;

import androidx.room.Entity;

@Entity
class DVoca {
}
