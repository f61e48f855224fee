/*
 * Keeps an in-memory table of deliveries keyed by delivery id and persists it to two files in an
 * app-private directory. The active file holds the whole table, and the loaded file holds only
 * deliveries that are loaded, delivered or failed. load reads one or both files into the table,
 * updateDeliveries rebuilds it from fresh server entities while keeping the state of earlier
 * loaded deliveries, and save writes it back. The query and marking methods walk the same table.
 * Most methods lock on this instance while they read or change it, and the fail/succeed methods
 * keep a status change and the save that follows under one lock.
 */
package ch.cern.trackandtrace.business;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import ch.cern.trackandtrace.resources.swagger.qualiac.client.model.ActiveDeliveryModelEntity;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class should provide easy loading and saving of relevant data to the permanent storage.
 */
public class DeliveryStorage implements Externalizable {
  private static final String TAG = "CTT_" + DeliveryStorage.class.getSimpleName();

  /**
   * Both files share one layout: version, save time, record count, then the records. The active
   * file is written from the whole table; the loaded file only from what findDeliveries(false)
   * returns.
   */
  private static final String DELIVERY_STORAGE_ACTIVE_FILE_NAME = "delivery_storage_active.txt";
  private static final String DELIVERY_STORAGE_LOADED_FILE_NAME = "delivery_storage_loaded.txt";

  /**
   * Context.getDir creates this directory in the app's private storage if needed; save also
   * recreates it if it has vanished.
   */
  private final File workingDir;

  /**
   * load and readExternal replace the whole table; updateDeliveries clears and refills it.
   */
  private Hashtable<String, Delivery> deliveriesById = new Hashtable<>();
  /**
   * Seconds since the table's data was saved. It stays Long.MAX_VALUE until a file header is read
   * or updateDeliveries sets it to 0, so data that was never loaded compares as older than any
   * limit.
   */
  private long ageSeconds = Long.MAX_VALUE;

  public DeliveryStorage(Context context) {
    workingDir = context.getDir(Environment.DIRECTORY_DOCUMENTS, Context.MODE_PRIVATE);
  }

  public long getAgeSeconds() {
    return ageSeconds;
  }

  /**
   * With preferLoaded true, only the loaded file's deliveries are kept. Otherwise both files are
   * read, and a delivery found in both is taken from the loaded file, extended with any parcel of
   * the active copy whose barcode it lacks. For example, an active copy with barcodes A and B and
   * a loaded copy with A give the loaded copy with A and B.
   */
  public void load(boolean preferLoaded) {
    if (preferLoaded) {
      // we prefer loaded deliveries - only use loaded
      this.deliveriesById = internalLoad(true);

    }
    else {
      // we prefer active deliveries - use active and copy also loaded
      Hashtable<String, Delivery> activeDeliveries = internalLoad(false);
      Hashtable<String, Delivery> loadedDeliveries = internalLoad(true);

      for (Delivery loadedDelivery: loadedDeliveries.values()) {
        // Fetch the active copy before put replaces it, or the parcel merge below would have
        // nothing to merge from.
        Delivery activeDelivery = activeDeliveries.get(loadedDelivery.getDeliveryId());
        activeDeliveries.put(loadedDelivery.getDeliveryId(), loadedDelivery);
        // is there a collision? Loaded wins
        if (activeDelivery != null) {
          for (Parcel p: activeDelivery.getParcels()) {
            if (loadedDelivery.findParcelByBarcode(p.getBarcode()) == null) {
              loadedDelivery.addParcel(p);
            }
          }
        }
      }
      // A missing or unreadable file gives an empty table, so with both files missing the storage
      // starts empty.
      this.deliveriesById = activeDeliveries;
    }
  }

  /**
   * loadLoadedFile true reads DELIVERY_STORAGE_LOADED_FILE_NAME and filters by delivery day;
   * false reads DELIVERY_STORAGE_ACTIVE_FILE_NAME and filters by loading day. On a read error,
   * the entries read so far are returned.
   */
  private Hashtable<String, Delivery> internalLoad(boolean loadLoadedFile) {
    Hashtable<String, Delivery> res = new Hashtable<>();

    Log.i(TAG, ".load()");

    synchronized (this) {
      final String fileName = loadLoadedFile?DELIVERY_STORAGE_LOADED_FILE_NAME:DELIVERY_STORAGE_ACTIVE_FILE_NAME;
      final long start = System.currentTimeMillis();
      if (!new File(workingDir, fileName).exists()) {
        Log.e(TAG, ".load(): starting on a green field...");
        // simply start with the new list of active deliveries
        return  res;
      }

      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(workingDir, fileName)))) {
        // Read in the order save writes them: version, save time in milliseconds, record count.
        final int version = in.readInt();
        final long saved_date_millis = in.readLong();
        final Date saved_date = new Date(saved_date_millis);
        // This is set on every header read, so in load(false) the loaded file, read second,
        // decides the age whenever it can be read. A missing file leaves the value as it was.
        ageSeconds = (new Date().getTime() - saved_date.getTime())/1000;
        // for now all existing files should have version = 1
        final int count = in.readInt();
        // today as a day value; deliveries of earlier days may be discarded
        final long deliveryDay = Delivery.dateToDay(new Date().getTime());
        for (int index = 0; index < count; index++) {
          Delivery delivery = new Delivery();
          // Each record is read by Delivery from the same stream, and the file's version is passed
          // along with it.
          delivery.readObject(in, version);

          if (loadLoadedFile) {
            // discard deliveries of previous days that were delivered or failed
            final long dayOfDelivery = delivery.getDeliveryDay();
            // A delivery is dropped only if its delivery day is set and before today and it is
            // failed or delivered. With today = d, a delivered delivery of day d-1 is dropped,
            // while an open one of day d-1 or a delivered one of day d is kept; day 0 is always
            // kept.
            if ((dayOfDelivery == 0 || dayOfDelivery >= deliveryDay) ||  (!delivery.isStatusFailed() && !delivery.isStatusDelivered())) {
              res.put(delivery.getDeliveryId(), delivery);
              Log.i(TAG, String.format(".load():     adding %s, dayOfDelivery = %d", delivery.getDeliveryId(), dayOfDelivery));
            }
            else {
              Log.i(TAG, String.format(".load(): not adding %s, dayOfDelivery = %d", delivery.getDeliveryId(), dayOfDelivery));
            }
          }
          else {
            // discard deliveries loaded previous days
            final long dayOfLoading = delivery.getLoadingDay();
            // Only the loading day counts here: day 0 or today onward is kept, and any earlier
            // loading day drops the delivery whatever its status.
            if (dayOfLoading == 0 || dayOfLoading >= deliveryDay) {
              res.put(delivery.getDeliveryId(), delivery);
              Log.i(TAG, String.format(".load():     adding %s, dayOfLoading = %d", delivery.getDeliveryId(), dayOfLoading));
            }
            else {
              Log.i(TAG, String.format(".load(): not adding %s, dayOfLoading = %d", delivery.getDeliveryId(), dayOfLoading));
            }
          }
        }
        in.close();

        Log.i(TAG, ".load(): succeeded to load from file, found entries: #" + res.size());
        final long done = System.currentTimeMillis();
        Log.i(TAG, ".load(): duration (milliseconds): " + (done-start));
      }
      catch (Exception e) {
        Log.e(TAG, ".load(): failed to load from file: " + e);
      }
      return res;
    }
  }

  /**
   * saveOnlyLoaded picks both the file and the subset: true writes only the findDeliveries(false)
   * result to the loaded file, and false writes the whole table to the active file. The flag is
   * also passed to each Delivery's writeObject. The file is overwritten on each call, and errors
   * are logged and swallowed, so the caller is not told of a failed save.
   */
  public void save(boolean saveOnlyLoaded) {
    Log.i(TAG, ".save()");
    synchronized (this) {
      final long start = System.currentTimeMillis();
      String fileName = saveOnlyLoaded?DELIVERY_STORAGE_LOADED_FILE_NAME:DELIVERY_STORAGE_ACTIVE_FILE_NAME;
      if (!workingDir.exists()) {
        workingDir.mkdirs();
      }

      try {
        File file = new File(workingDir, fileName);
        if (!file.exists()) {
          file.createNewFile();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
          Collection<Delivery> currentDeliveries = deliveriesById.values();
          if (saveOnlyLoaded) {
            currentDeliveries = findDeliveries(false);
          }

          // write current version to be stored
          out.writeInt(1);
          // internalLoad turns this save time into ageSeconds.
          out.writeLong(new Date().getTime());
          // The count is written before the records and must equal the number written, because the
          // reader loops exactly that many times.
          out.writeInt(currentDeliveries.size());

          for (Delivery delivery : currentDeliveries) {
            delivery.writeObject(out, saveOnlyLoaded);
          }
          out.close();
          Log.i(TAG, String.format(".save(): succeeded to save to file %s, saved entries: #%d", fileName, currentDeliveries.size()));
          final long done = System.currentTimeMillis();
          Log.i(TAG, ".save(): duration (milliseconds): " + (done-start));
        }
      }
      catch (Exception e) {
        Log.e(TAG, ".save(): failed to save to file: " + e);
        e.printStackTrace();
      }
    }
  }

  /*
    Combine up to date active deliveries with the ones loaded previously
   */
  public void updateDeliveries(Collection<ActiveDeliveryModelEntity> activeDeliveryModelEntities) {
    synchronized (this) {
      // A fresh server list counts as current data, so the age restarts at 0.
      ageSeconds = 0;

      // create a copy of this delivery before updating to keep track of state
      Collection<Delivery> prevDeliveries = findDeliveries(false);

      // findDeliveries returns a new set, so the snapshot survives this clear; it holds the same
      // Delivery objects, not copies. Deliveries that were neither loaded, delivered nor failed
      // are not in it and disappear unless the server list contains them again.
      deliveriesById.clear();
      for (ActiveDeliveryModelEntity activeDeliveryModelEntity : activeDeliveryModelEntities) {
        Delivery active = new Delivery(activeDeliveryModelEntity);
        deliveriesById.put(active.getDeliveryId(), active);
      }
      // combine with previous deliveries
      for (Delivery prevDelivery: prevDeliveries) {
        final Delivery activeDelivery = deliveriesById.get(prevDelivery.getDeliveryId());
        if (activeDelivery != null) {
          // When both sides have the same id, the new object built from the server takes the local
          // delivery and parcel state of the previous one.
          activeDelivery.copyDeliveryAndParcelStateFrom(prevDelivery);
        }
        else {
          Log.w(TAG, ".updateDeliveries(): added a delivery that was previously loaded but no longer exists in ActiveDeliveries!");
          // A loaded, delivered or failed delivery that the server no longer lists is kept as it
          // was, so its local progress is not lost.
          deliveriesById.put(prevDelivery.getDeliveryId(), prevDelivery);
        }
      }
    }
  }

  /**
   * includeOpenState adds open deliveries to those always returned, which are the loaded,
   * delivered or failed ones. The result is a new set, detached from the table.
   */
  public Collection<Delivery> findDeliveries(boolean includeOpenState) {
    Set<Delivery> res = new HashSet<>();
    synchronized (this) {
      for (Delivery delivery : deliveriesById.values()) {
        if (includeOpenState && delivery.isStatusOpen()) {
          res.add(delivery);
        }
        else if (delivery.isLoaded() || delivery.getDeliveryStatus() == Delivery.DeliveryStatus.DELIVERED || delivery.getDeliveryStatus() == Delivery.DeliveryStatus.FAILED) {
          res.add(delivery);
        }
      }
    }
    return res;
  }


  public Delivery findDeliveryById(String deliveryId) {
    // Null or empty ids return null without taking the lock.
    if (deliveryId == null || deliveryId.length() == 0) {
      return null;
    }

    synchronized (this) {
      Delivery delivery = null;
      if (deliveriesById.containsKey(deliveryId)) {
        delivery = deliveriesById.get(deliveryId);
      }
      return delivery;
    }
  }

  /**
   * Returns each delivery that has at least one parcel whose barcode is in the array; break moves
   * on to the next delivery after the first matching parcel.
   */
  public Collection<Delivery> findDeliveriesByParcelBarcodes(String[] parcelBarcodes) {
    HashSet<Delivery> res = new HashSet<>();

    HashSet<String> barcodeSet = new HashSet<>(Arrays.asList(parcelBarcodes));
    synchronized (this) {
      for (Delivery delivery : deliveriesById.values()) {
        for (Parcel p : delivery.getParcels()) {
          if (barcodeSet.contains(p.getBarcode())) {
            res.add(delivery);
            break;
          }
        }
      }
    }
    return res;
  }

  public Collection<Delivery> findDeliveriesWithSameDestination(String destination) {
    Set<Delivery> res = new HashSet<>();
    synchronized (this) {
      for (Delivery delivery : deliveriesById.values()) {
        // The comparison ignores case, so "b 40" matches "B 40".
        if (delivery.getDestination().equalsIgnoreCase(destination)) {
          res.add(delivery);
        }
      }
    }
    return res;
  }

  /**
   * Marks the not yet delivered parcels of the given deliveries for submission to Qualiac and returns them.
   *
   * @param onlyScannedParcels only mark parcels that have been scanned previously
   */
  public List<Parcel> markUndeliveredParcelsInDeliveriesForSubmissionToQualiac(String[] deliveryIds, boolean onlyScannedParcels) {
    List<Parcel> result = new ArrayList<>();
    for (String deliveryId : deliveryIds) {
      Delivery d = findDeliveryById(deliveryId);
      if (d != null) {
        for (Parcel p : d.getParcels()) {
          // The flag is overwritten on every parcel of the delivery, cleared as well as set. With
          // onlyScannedParcels true, an undelivered but unscanned parcel gets false, and a
          // delivered parcel always gets false.
          final boolean shouldSubmit = !p.getIsDelivered() && (!onlyScannedParcels || p.getIsScanned());
          p.setShouldSubmitToQualiac(shouldSubmit);
          if (shouldSubmit) {
            result.add(p);
          }
        }
      }
    }
    return result;
  }

  /**
   * This only ever sets the flag. A scanned parcel is marked if it is undelivered, or if
   * includeDelivered is true; other parcels keep whatever flag they had.
   */
  public List<Parcel> markScannedParcelsInDeliveriesForSubmissionToQualiac(String[] deliveryIds, boolean includeDelivered) {
    List<Parcel> result = new ArrayList<>();
    for (String deliveryId : deliveryIds) {
      Delivery d = findDeliveryById(deliveryId);
      if (d != null) {
        for (Parcel p : d.getParcels()) {
          if (p.getIsScanned() && (!p.getIsDelivered() || includeDelivered)) {
            p.setShouldSubmitToQualiac(true);
            result.add(p);
          }
        }
      }
    }
    return result;
  }


  /**
   * If the delivery have been completed or the user cancelled all marked parcels will be unmarked to have the list clean for the next delivery.
   */
  public void unmarkParcelsMarkedForSubmissionToQualiac(String[] deliveryIds) {
    // Unknown ids are skipped, as in the marking methods.
    for (String deliveryId : deliveryIds) {
      Delivery d = findDeliveryById(deliveryId);
      if (d != null) {
        for (Parcel p : d.getParcels()) {
          p.setShouldSubmitToQualiac(false);
        }
      }
    }
  }

  /**
   * Returns the given ids whose delivery has at least one parcel flagged for submission. A null
   * argument gives an empty array, unknown ids are dropped, duplicates collapse, and the HashSet
   * does not keep the input order.
   */
  public String[] filterDeliveriesWithParcelsToSubmit(String[] deliveryIds) {
    if (deliveryIds == null) {
      return new String[0];
    }

    Log.d(TAG, ".filterDeliveriesWithParcelsToSubmit() deliveryIdAr: " + Arrays.toString(deliveryIds));
    Set<String> deliveryIdsWithParcelsToSubmit = new HashSet<>();
    for (String id : deliveryIds) {
      Delivery d = findDeliveryById(id);
      if (d != null) {
        for (Parcel p : d.getParcels()) {
          if (p.getShouldSubmitToQualiac()) {
            deliveryIdsWithParcelsToSubmit.add(id);
          }
        }
      }
    }
    Log.d(TAG, ".filterDeliveriesWithParcelsToSubmit() res: " + deliveryIdsWithParcelsToSubmit);
    return deliveryIdsWithParcelsToSubmit.toArray(new String[0]);
  }

  /**
   * The status change and the save of the loaded file run under one lock, so no other method
   * holding this lock can run between them; the nested locks taken by the called methods are
   * reentrant.
   */
  public void failDeliveriesByIdAndSave(String[] deliveryIds) {
    synchronized (this) {
      changeDeliveryStatusForDeliveriesWithId(deliveryIds, true, false);
      save(true);
    }
  }

  public void succeedDeliveriesByIdAndSave(String[] deliveryIds) {
    synchronized (this) {
      changeDeliveryStatusForDeliveriesWithId(deliveryIds, false, true);
      save(true);
    }
  }

  /**
   * Marks the parcels with the given barcodes as loaded, whatever the status of their delivery, and returns them.
   */
  public Collection<Parcel> loadParcelsWithBarcode(Collection<String> barcodes) {
    Set<Parcel> result = new HashSet<>();

    synchronized (this) {
      for (String barcode : barcodes) {
        // findParcelByBarcode stops at the first delivery holding the barcode, so if two
        // deliveries share a barcode, only one of their parcels is marked loaded.
        Parcel parcel = findParcelByBarcode(barcode);
        if (parcel != null) {
          parcel.setIsLoaded(true);
          result.add(parcel);
        }
      }
    }
    return result;
  }

  public Parcel findParcelByBarcode(String barcode) {
    synchronized (this) {
      for (Delivery delivery : deliveriesById.values()) {
        Parcel p = delivery.findParcelByBarcode(barcode);
        if (p != null) {
          return p;
        }
      }
      return null;
    }
  }

  /**
   * Returns the scanned parcels of all deliveries.
   */
  public Collection<Parcel> findScannedParcels() {
    // Parcel equality is by barcode, so scanned parcels with the same barcode in different
    // deliveries appear once.
    Set<Parcel> result = new HashSet<>();

    synchronized (this) {
      for (Delivery delivery : deliveriesById.values()) {
        for (Parcel p: delivery.getParcels()) {
          if (p.getIsScanned()) {
            result.add(p);
          }
        }
      }
    }
    return result;
  }

  /**
   * impliesFailed takes precedence over impliesDelivered. With both false, found deliveries are
   * left unchanged and only unknown ids are logged.
   */
  private void changeDeliveryStatusForDeliveriesWithId(String[] deliveryIds, boolean impliesFailed, boolean impliesDelivered) {
    synchronized (this) {
      for (String deliveryId : deliveryIds) {
        Delivery delivery = findDeliveryById(deliveryId);
        if (delivery != null) {
          // update the status of this delivery and all marked parcels as failed, if failed or delivered...
          if (impliesFailed) {
            delivery.updateDeliveryStatusInDeliveryAndMarkedParcels(Delivery.DeliveryStatus.FAILED);
          }
          else if (impliesDelivered) {
            delivery.updateDeliveryStatusInDeliveryAndMarkedParcels(Delivery.DeliveryStatus.DELIVERED);
          }
        }
        else {
          Log.w(TAG, ".changeDeliveryStatusForDeliveriesWithId(): trying to change the status of a delivery that's not in the storage: ID " + deliveryId);
        }
      }
    }
  }

  /**
   * The Externalizable form is a count followed by each Delivery in the stream's own object
   * serialization, separate from the versioned file layout of save and internalLoad. workingDir
   * and ageSeconds are not part of it.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The table is replaced, not merged, so any deliveries held before are discarded.
    this.deliveriesById = new Hashtable<>();

    int listSize = in.readInt();
    for (int i = 0; i < listSize; i++) {
      Delivery deserialized = (Delivery) in.readObject();
      deliveriesById.put(deserialized.getDeliveryId(), deserialized);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    Collection<Delivery> currentDeliveries = deliveriesById.values();
    out.writeInt(currentDeliveries.size());
    for (Delivery delivery : currentDeliveries) {
      out.writeObject(delivery);
    }
  }

  @Override
  public java.lang.String toString() {
    StringBuilder strB = new StringBuilder();

    // Entries appear in the Hashtable's iteration order, which is not insertion order.
    for (Map.Entry<java.lang.String, Delivery> stringDeliveryEntry : deliveriesById.entrySet()) {
      strB.append("\n\nkey: " + stringDeliveryEntry.getKey());
      strB.append("\nvalue: " + stringDeliveryEntry.getValue());
    }

    return strB.toString();
  }



}
