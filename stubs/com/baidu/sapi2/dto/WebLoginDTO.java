// Stand-in for the account SDK's login page options.
package com.baidu.sapi2.dto;

import java.util.ArrayList;
import java.util.List;

public class WebLoginDTO {
    public String loginType;
    public List<String> extraParams = new ArrayList<>();
    public boolean isWithYouthStyle;
}
