/*
 * Accepts clue data as a JSON body at /clue/receive, logs it and answers with a freshly built
 * ClueResult; nothing is stored or passed on here.
 */
package com.yk.qiyeweixinmp.controller;

import com.yk.qiyeweixinmp.bean.ClueBean;
import com.yk.qiyeweixinmp.bean.ClueResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/clue")
public class ClueController {

    private static final Logger log = LoggerFactory.getLogger(ClueController.class);

    @PostMapping("/receive")
    public ClueResult receive(@RequestBody ClueBean clueBean) {
        // The log output depends on ClueBean's toString.
        log.info("clueBean：{}", clueBean);
        return new ClueResult();
    }

}
