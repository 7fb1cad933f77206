package Data.Helpers;

import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import java.util.List;

/**
 * Numbers of a frequency's channel values, and the PARTNER_CT channel rule.
 */
public class FrequencyModelService {

    public static double getFirstChannelDoubleValue(FrequencyModel frequencyModel) {
        return toDouble(frequencyModel.getFirstChannelValue());
    }

    public static double getSecondChannelDoubleValue(FrequencyModel frequencyModel) {
        return toDouble(frequencyModel.getSecondChannelValue());
    }

    public static double getThirdChannelDoubleValue(FrequencyModel frequencyModel) {
        return toDouble(frequencyModel.getThirdChannelValue());
    }

    /**
     * A PARTNER_CT has no channel 1: switches it off ("0") in every frequency of the complexes,
     * in place, and returns the same list.
     */
    public static List<ComplexModel> checkComplexForPartner(List<ComplexModel> complexModelList) {
        for (ComplexModel complexModel : complexModelList) {
            for (ProgramModel programModel : complexModel.getChildList()) {
                for (FrequencyModel frequencyModel : programModel.getChildList()) frequencyModel.setFirstChannelValue("0");
            }
        }
        return complexModelList;
    }

    /**
     * Blank or non-numeric text counts as 0.
     */
    private static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
