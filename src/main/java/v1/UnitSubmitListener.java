package v1;

/**
 * the values of the Rennrad-/MTB-News upload dialog
 */
public interface UnitSubmitListener {

    void onSubmit(Integer bikeId, String title, String avgHeartRate, String maxHeartRate, String weight,
                  String publicFlag, String wpFlag, String category, String condition, String unitType, String mood);
}
