package Data.Helpers;

import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.SaveLoadItemsService;

import java.util.ArrayList;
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
     * A PARTNER_CT has no channel 1: gives copies of the complexes (with their device names) in
     * which channel 1 is off ("0") in every frequency. The user's own complexes stay as they are.
     */
    public static List<ComplexModel> checkComplexForPartner(List<ComplexModel> complexModelList) {
        List<ComplexModel> partnerComplexList = new ArrayList<>();
        for (ComplexModel complexModel : complexModelList) {
            ComplexModel partnerComplex = SaveLoadItemsService.copyComplex(complexModel);
            partnerComplex.setNamesArray(complexModel.getNamesArray());
            for (int i = 0; i < partnerComplex.getChildList().size(); i++) {
                ProgramModel partnerProgram = partnerComplex.getChildList().get(i);
                partnerProgram.setNamesArray(complexModel.getChildList().get(i).getNamesArray());
                partnerProgram.getChildList().forEach(frequencyModel -> frequencyModel.setFirstChannelValue("0"));
            }
            partnerComplexList.add(partnerComplex);
        }
        return partnerComplexList;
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
